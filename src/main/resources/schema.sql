CREATE TABLE IF NOT EXISTS customers (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    user_id VARCHAR(255) NOT NULL UNIQUE,
    first_name VARCHAR(255),
    email VARCHAR(255),
    phone VARCHAR(64),
    avatar VARCHAR(1024),
    status VARCHAR(32),
    type VARCHAR(32),
    last_seen_at TIMESTAMP WITH TIME ZONE,
    created_at TIMESTAMP WITH TIME ZONE
);

CREATE TABLE IF NOT EXISTS sales_channels (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    code VARCHAR(64) NOT NULL UNIQUE,
    name VARCHAR(255),
    is_enabled BOOLEAN
);

CREATE TABLE IF NOT EXISTS payment_methods (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    name VARCHAR(255),
    icon VARCHAR(1024),
    provider VARCHAR(64),
    scene VARCHAR(64),
    is_enabled BOOLEAN,
    config VARCHAR
);

CREATE TABLE IF NOT EXISTS sales_channel_payment_methods (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    sales_channel_id BIGINT NOT NULL REFERENCES sales_channels (id),
    payment_method_id BIGINT NOT NULL REFERENCES payment_methods (id)
);

CREATE TABLE IF NOT EXISTS product_categories (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    parent_id BIGINT REFERENCES product_categories (id),
    name VARCHAR(255),
    slug VARCHAR(255) UNIQUE,
    image VARCHAR(1024),
    description VARCHAR,
    created_at TIMESTAMP WITH TIME ZONE,
    updated_at TIMESTAMP WITH TIME ZONE
);

CREATE TABLE IF NOT EXISTS products (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    handle VARCHAR(255),
    title VARCHAR(255),
    description VARCHAR,
    cover_image_url VARCHAR(1024),
    product_type VARCHAR(32),
    spec_definition VARCHAR,
    category_id BIGINT REFERENCES product_categories (id),
    status VARCHAR(32),
    external_link_url VARCHAR(1024),
    min_price DECIMAL(19, 2),
    max_price DECIMAL(19, 2),
    min_original_price DECIMAL(19, 2),
    max_original_price DECIMAL(19, 2),
    created_at TIMESTAMP WITH TIME ZONE,
    updated_at TIMESTAMP WITH TIME ZONE
);

CREATE TABLE IF NOT EXISTS shipping_profiles (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    name VARCHAR(255) NOT NULL UNIQUE,
    description VARCHAR,
    is_default BOOLEAN,
    created_at TIMESTAMP WITH TIME ZONE,
    updated_at TIMESTAMP WITH TIME ZONE
);

CREATE TABLE IF NOT EXISTS shipping_zones (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    shipping_profile_id BIGINT NOT NULL REFERENCES shipping_profiles (id),
    name VARCHAR(255) NOT NULL,
    description VARCHAR,
    province_codes VARCHAR(64) ARRAY,
    UNIQUE (shipping_profile_id, name)
);

CREATE TABLE IF NOT EXISTS shipping_rates (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    shipping_zone_id BIGINT NOT NULL REFERENCES shipping_zones (id),
    name VARCHAR(255),
    description VARCHAR,
    price DECIMAL(19, 2),
    criteria_type VARCHAR(64),
    min_value DECIMAL(19, 2),
    max_value DECIMAL(19, 2)
);

CREATE TABLE IF NOT EXISTS product_variants (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    product_id BIGINT NOT NULL REFERENCES products (id),
    spec_values VARCHAR,
    price DECIMAL(19, 2),
    original_price DECIMAL(19, 2),
    track_inventory BOOLEAN,
    stock INT,
    sku_code VARCHAR(255),
    barcode VARCHAR(255),
    is_shipping_required BOOLEAN,
    weight_g INT,
    length_mm INT,
    width_mm INT,
    height_mm INT,
    image_url VARCHAR(1024),
    status VARCHAR(32),
    shipping_profile_id BIGINT REFERENCES shipping_profiles (id),
    created_at TIMESTAMP WITH TIME ZONE,
    updated_at TIMESTAMP WITH TIME ZONE
);

CREATE TABLE IF NOT EXISTS product_descriptions (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    product_id BIGINT NOT NULL REFERENCES products (id),
    content VARCHAR
);

CREATE TABLE IF NOT EXISTS product_images (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    product_id BIGINT NOT NULL REFERENCES products (id),
    image_url VARCHAR(1024),
    sort_order INT
);

CREATE TABLE IF NOT EXISTS cart_items (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    customer_id BIGINT NOT NULL REFERENCES customers (id),
    product_variant_id BIGINT NOT NULL REFERENCES product_variants (id) ON DELETE CASCADE,
    quantity INT
);

CREATE TABLE IF NOT EXISTS user_addresses (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    customer_id BIGINT NOT NULL REFERENCES customers (id),
    first_name VARCHAR(255),
    last_name VARCHAR(255),
    contact_phone VARCHAR(64),
    province VARCHAR(255),
    province_code VARCHAR(64),
    city VARCHAR(255),
    city_code VARCHAR(64),
    district VARCHAR(255),
    district_code VARCHAR(64),
    street_address VARCHAR(1024),
    postal_code VARCHAR(32),
    updated_at TIMESTAMP WITH TIME ZONE
);

CREATE TABLE IF NOT EXISTS orders (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    order_code VARCHAR(64) NOT NULL UNIQUE,
    customer_id BIGINT NOT NULL REFERENCES customers (id),
    sales_channel_id BIGINT,
    status VARCHAR(32) NOT NULL,
    payment_status VARCHAR(32),
    fulfillment_status VARCHAR(32),
    refund_status VARCHAR(32),
    total_amount DECIMAL(19, 2),
    customer_notes VARCHAR,
    shipping_address VARCHAR,
    paid_at TIMESTAMP WITH TIME ZONE,
    created_at TIMESTAMP WITH TIME ZONE NOT NULL,
    updated_at TIMESTAMP WITH TIME ZONE
);

CREATE TABLE IF NOT EXISTS order_items (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    order_id BIGINT NOT NULL REFERENCES orders (id),
    product_id BIGINT REFERENCES products (id),
    product_variant_id BIGINT REFERENCES product_variants (id),
    item_title VARCHAR(255),
    item_image_url VARCHAR(1024),
    unit_price DECIMAL(19, 2),
    quantity INT NOT NULL,
    fulfilled_quantity INT NOT NULL DEFAULT 0,
    refunded_quantity INT NOT NULL DEFAULT 0,
    product_variant_snapshot VARCHAR
);

CREATE TABLE IF NOT EXISTS payment_sessions (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    session_code VARCHAR(64) NOT NULL UNIQUE,
    order_id BIGINT NOT NULL REFERENCES orders (id),
    payment_method_id BIGINT NOT NULL REFERENCES payment_methods (id),
    amount DECIMAL(19, 2),
    status VARCHAR(32),
    expire_at TIMESTAMP WITH TIME ZONE,
    paid_at TIMESTAMP WITH TIME ZONE,
    gateway_trade_no VARCHAR(255),
    gateway_payload VARCHAR,
    gateway_notify_payload VARCHAR,
    created_at TIMESTAMP WITH TIME ZONE,
    updated_at TIMESTAMP WITH TIME ZONE
);

CREATE TABLE IF NOT EXISTS fulfillment_methods (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    name VARCHAR(255) NOT NULL UNIQUE,
    type VARCHAR(32),
    instructions VARCHAR,
    config VARCHAR,
    is_active BOOLEAN,
    is_automated BOOLEAN
);

CREATE TABLE IF NOT EXISTS fulfillments (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    order_id BIGINT NOT NULL REFERENCES orders (id),
    type VARCHAR(32),
    status VARCHAR(32),
    failure_message VARCHAR,
    retry_count INT,
    next_retry_at TIMESTAMP WITH TIME ZONE,
    processed_at TIMESTAMP WITH TIME ZONE,
    completed_at TIMESTAMP WITH TIME ZONE,
    updated_at TIMESTAMP WITH TIME ZONE
);

CREATE TABLE IF NOT EXISTS fulfillment_items (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    fulfillment_id BIGINT NOT NULL REFERENCES fulfillments (id),
    order_item_id BIGINT NOT NULL REFERENCES order_items (id),
    quantity INT,
    instructions VARCHAR
);

CREATE TABLE IF NOT EXISTS fulfillment_labels (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    fulfillment_id BIGINT NOT NULL REFERENCES fulfillments (id),
    carrier VARCHAR(255),
    tracking_number VARCHAR(255),
    tracking_url VARCHAR(1024),
    label_url VARCHAR(1024)
);

CREATE TABLE IF NOT EXISTS fulfillment_histories (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    fulfillment_id BIGINT NOT NULL REFERENCES fulfillments (id),
    action VARCHAR(64),
    status_before VARCHAR(32),
    status_after VARCHAR(32),
    message VARCHAR,
    operator VARCHAR(255),
    created_at TIMESTAMP WITH TIME ZONE
);

CREATE TABLE IF NOT EXISTS cdks (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    product_variant_id BIGINT NOT NULL REFERENCES product_variants (id),
    code VARCHAR(255),
    secret VARCHAR(1024),
    status VARCHAR(32),
    order_item_id BIGINT REFERENCES order_items (id),
    order_id BIGINT REFERENCES orders (id),
    sold_at TIMESTAMP WITH TIME ZONE,
    expire_at TIMESTAMP WITH TIME ZONE,
    remark VARCHAR,
    created_at TIMESTAMP WITH TIME ZONE
);

CREATE TABLE IF NOT EXISTS digital_resources (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    product_variant_id BIGINT NOT NULL REFERENCES product_variants (id),
    name VARCHAR(255),
    description VARCHAR,
    resource_type VARCHAR(32),
    attachment_id VARCHAR(255),
    resource_url VARCHAR(1024),
    auth_token VARCHAR(1024)
);

CREATE TABLE IF NOT EXISTS customer_digital_resources (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    public_id VARCHAR(64) NOT NULL UNIQUE,
    customer_id BIGINT NOT NULL REFERENCES customers (id),
    order_item_id BIGINT REFERENCES order_items (id),
    order_id BIGINT REFERENCES orders (id),
    digital_resource_id BIGINT,
    resource_name VARCHAR(255),
    resource_type VARCHAR(32),
    attachment_id VARCHAR(255),
    resource_url VARCHAR(1024),
    created_at TIMESTAMP WITH TIME ZONE,
    updated_at TIMESTAMP WITH TIME ZONE
);

CREATE TABLE IF NOT EXISTS virtual_delivery_configs (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    product_variant_id BIGINT NOT NULL REFERENCES product_variants (id),
    delivery_type VARCHAR(32) NOT NULL,
    is_enabled BOOLEAN,
    config VARCHAR,
    created_at TIMESTAMP WITH TIME ZONE,
    updated_at TIMESTAMP WITH TIME ZONE,
    UNIQUE (product_variant_id, delivery_type)
);

INSERT INTO sales_channels (code, name, is_enabled)
SELECT 'ONLINE_STORE', 'Online store', TRUE
WHERE NOT EXISTS (SELECT 1 FROM sales_channels WHERE code = 'ONLINE_STORE');
