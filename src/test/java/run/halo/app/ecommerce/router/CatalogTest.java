/*
 * End-to-end tests of the console catalog API for categories and products, of the server-rendered
 * /shop storefront, and of the user-center product read endpoints. Admin requests go through
 * send(), which wraps admin() with the console base path. category() and createProduct() POST a
 * request map and return the new id. product() and variant() build those request maps. Titles,
 * slugs and handles get a random suffix from unique(), so keyword and id filters match only the
 * rows a test created itself, even alongside other tests or earlier runs.
 */
package run.halo.app.ecommerce.router;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.webtestclient.autoconfigure.AutoConfigureWebTestClient;
import org.springframework.http.HttpMethod;
import org.springframework.test.web.reactive.server.WebTestClient;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@AutoConfigureWebTestClient
class CatalogTest {

    /**
     * Base path for admin (console) endpoints.
     */
    static final String CONSOLE = "/apis/console.api.ecommerce.halo.run/v1alpha1";

    /**
     * Base path for customer (user-center) endpoints.
     */
    static final String UC = "/apis/uc.api.ecommerce.halo.run/v1alpha1";

    @Autowired
    WebTestClient webClient;

    @Test
    void adminBuildsACategoryTree() {
        // The grandchild is created under child while child is still a top-level category. The PUT
        // below then moves child under root.
        var root = category(Map.of("name", "Books", "slug", unique("books")));
        var child = category(Map.of("name", "Novels", "slug", unique("novels")));
        var grandchild = category(Map.of("name", "Sci-fi", "slug", unique("sci-fi"), "parentId", child));

        // The PUT renames child and sets its parent, and the response already shows root as the
        // new parentId.
        send(HttpMethod.PUT, "/product-categories/" + child,
            Map.of("name", "Fiction", "slug", unique("fiction"), "parentId", root))
            .expectStatus().isOk().expectBody().jsonPath("$.parentId").isEqualTo(root.intValue());
        admin().get().uri(CONSOLE + "/product-categories/" + child).exchange()
            .expectBody().jsonPath("$.name").isEqualTo("Fiction");
        // With tree=true the categories nest as root, then child at children[0], then grandchild
        // at children[0].children[0]. The filter expression picks root out of every top-level
        // category.
        admin().get().uri(CONSOLE + "/product-categories?tree=true").exchange().expectStatus().isOk()
            .expectBody().jsonPath("$[?(@.id == %d)].children[0].children[0].id".formatted(root))
            .isEqualTo(grandchild.intValue());
        // Without tree the list is flat, and each category's parent appears only as parentId.
        admin().get().uri(CONSOLE + "/product-categories").exchange()
            .expectBody().jsonPath("$[?(@.id == %d)].parentId".formatted(grandchild)).isEqualTo(child.intValue());

        // A second category with an existing slug is rejected with 400.
        send(HttpMethod.POST, "/product-categories", Map.of("name", "Again", "slug", slugOf(root)))
            .expectStatus().isBadRequest();
        // Making root a child of its own grandchild would form a cycle, so it is rejected.
        send(HttpMethod.PUT, "/product-categories/" + root,
            Map.of("name", "Books", "slug", slugOf(root), "parentId", grandchild))
            .expectStatus().isBadRequest();
        // A category that still has a child cannot be deleted. The leaf grandchild can be deleted,
        // and is then not found.
        admin().delete().uri(CONSOLE + "/product-categories/" + child).exchange().expectStatus().isBadRequest();

        admin().delete().uri(CONSOLE + "/product-categories/" + grandchild).exchange().expectStatus().isNoContent();
        admin().get().uri(CONSOLE + "/product-categories/" + grandchild).exchange().expectStatus().isNotFound();
    }

    @Test
    void adminManagesAProduct() {
        var category = category(Map.of("name", "Mugs", "slug", unique("mugs")));
        var title = unique("Mug");
        // The two variants cost 12 and 15. The response must report minPrice 12 and maxPrice 15,
        // taken from those prices, along with the content and images that were sent.
        var body = send(HttpMethod.POST, "/products", product(title, "PUBLISHED", category, List.of(
                variant(null, "Color", "White", 12), variant(null, "Color", "Black", 15))))
            .expectStatus().isCreated().expectBody(Map.class).returnResult().getResponseBody();
        var id = ((Number) body.get("id")).longValue();
        assertThat(body).containsEntry("content", "<p>Ceramic</p>").containsEntry("images",
            List.of("https://img.example/mug.png")).containsEntry("minPrice", 12.0).containsEntry("maxPrice", 15.0);
        // The JSON array comes back as a raw list and is cast unchecked to read the variant maps.
        var variants = (List<Map<String, Object>>) body.get("productVariants");
        assertThat(variants).hasSize(2);

        // Keyword, category and PUBLISHED status together narrow the result to exactly this
        // product. The same keyword with DRAFT finds nothing.
        admin().get().uri(CONSOLE + "/products?keyword={title}&categoryId={category}&status=PUBLISHED", title, category)
            .exchange().expectBody().jsonPath("$.totalElements").isEqualTo(1).jsonPath("$.content[0].id").isEqualTo(id);
        admin().get().uri(CONSOLE + "/products?keyword={title}&status=DRAFT", title)
            .exchange().expectBody().jsonPath("$.totalElements").isEqualTo(0);

        // Only the first variant's id is sent back, so the update edits it. The omitted variant is
        // not removed but becomes ARCHIVED, which is why the product still lists 2 variants. The
        // kept entry is sent without a status, since variant() adds a status only for new entries,
        // and it comes back DRAFT.
        var kept = ((Number) variants.getFirst().get("id")).longValue();
        send(HttpMethod.PUT, "/products/" + id, product(title, "PUBLISHED", category,
            List.of(variant(kept, "Color", "White", 13))))
            .expectStatus().isOk().expectBody()
            .jsonPath("$.productVariants[?(@.id == %d)].status".formatted(kept)).isEqualTo("DRAFT")
            .jsonPath("$.productVariants[?(@.id != %d)].status".formatted(kept)).isEqualTo("ARCHIVED");
        admin().get().uri(CONSOLE + "/products/" + id).exchange()
            .expectBody().jsonPath("$.productVariants.length()").isEqualTo(2);

        // A product without a title is rejected.
        send(HttpMethod.POST, "/products", Map.of("productType", "PHYSICAL", "status", "DRAFT"))
            .expectStatus().isBadRequest();
        // An EXTERNAL product with an ftp: link is rejected, while the https: link used later is
        // accepted.
        send(HttpMethod.POST, "/products", Map.of("title", "Elsewhere", "productType", "EXTERNAL",
            "status", "PUBLISHED", "externalLinkUrl", "ftp://partner.example/item"))
            .expectStatus().isBadRequest();

        // After deletion the product is not found.
        admin().delete().uri(CONSOLE + "/products/" + id).exchange().expectStatus().isNoContent();
        admin().get().uri(CONSOLE + "/products/" + id).exchange().expectStatus().isNotFound();
    }

    @Test
    void visitorBrowsesTheStorefront() {
        var root = category(Map.of("name", "Home", "slug", unique("home")));
        var child = category(Map.of("name", "Kitchen", "slug", unique("kitchen"), "parentId", root));
        // Four products cover the storefront cases: a published one in the child category, a
        // draft, a published one with a handle and no category, and an external one with a link.
        var published = createProduct(product(unique("Kettle"), "PUBLISHED", child,
            List.of(variant(null, "Volume", "1L", 30))));
        var draft = createProduct(product(unique("Toaster"), "DRAFT", child, List.of()));
        var handle = unique("kettle");
        var byHandle = createProduct(Map.of("title", "Pot", "handle", handle, "productType", "PHYSICAL",
            "status", "PUBLISHED"));
        var external = createProduct(Map.of("title", "Partner pan", "productType", "EXTERNAL",
            "status", "PUBLISHED", "externalLinkUrl", "https://partner.example/pan"));

        // The bare /shop path redirects to the product listing.
        webClient.get().uri("/shop").exchange().expectStatus().isFound()
            .expectHeader().location("/shop/products");
        // Listing by root also shows the product filed under child, along with a link into the
        // child category. The draft and the uncategorized product are absent. size=100 keeps
        // paging from cutting off the expected link.
        webClient.get().uri("/shop/products?categoryId=" + root + "&size=100").exchange().expectStatus().isOk()
            .expectBody(String.class).value(html -> assertThat(html)
                .contains("/shop/product/" + published, "/shop/products?categoryId=" + child)
                .doesNotContain("/shop/product/" + draft, "/shop/product/" + byHandle));
        // The product page shows each spec as "name: value" and the price with two decimals, so 30
        // renders as 30.00.
        webClient.get().uri("/shop/product/" + published).exchange().expectStatus().isOk()
            .expectBody(String.class).value(html -> assertThat(html).contains("Volume: 1L", "30.00"));
        // /shop/products/{handle} finds a product by its handle instead of its id.
        webClient.get().uri("/shop/products/" + handle).exchange().expectStatus().isOk()
            .expectBody(String.class).value(html -> assertThat(html).contains("<h1>Pot</h1>"));
        // An external product's page redirects to its external link.
        webClient.get().uri("/shop/product/" + external).exchange().expectStatus().isFound()
            .expectHeader().location("https://partner.example/pan");
        // A draft product has no storefront page.
        webClient.get().uri("/shop/product/" + draft).exchange().expectStatus().isNotFound();
    }

    @Test
    void customerReadsAProductAndItsVariants() {
        // A DRAFT variant placed inside a published product, to check that customers do not see
        // it.
        var draft = variant(null, "Color", "Blue", 45);
        draft.put("status", "DRAFT");
        var id = createProduct(product(unique("Lamp"), "PUBLISHED", null,
            List.of(variant(null, "Color", "Red", 40), draft)));
        var unpublished = createProduct(product(unique("Shade"), "DRAFT", null,
            List.of(variant(null, "Color", "Red", 40))));
        var customer = webClient.mutate()
            .defaultHeaders(headers -> headers.setBasicAuth("customer", "customer")).build();

        // The include flags add content, images and variants to the response, and the first
        // variant listed is the published Red one.
        customer.get().uri(UC + "/products/{id}?includeVariants=true&includeImages=true&includeContent=true", id)
            .exchange().expectStatus().isOk().expectBody()
            .jsonPath("$.content").isEqualTo("<p>Ceramic</p>")
            .jsonPath("$.images[0]").isEqualTo("https://img.example/mug.png")
            .jsonPath("$.productVariants[0].specValues[0].value").isEqualTo("Red");
        // The variants endpoint returns only the published variant, priced 40. For an unpublished
        // product it answers 200 with an empty list, not 404.
        customer.get().uri(UC + "/products/{id}/variants", id).exchange().expectStatus().isOk()
            .expectBody().jsonPath("$.length()").isEqualTo(1).jsonPath("$[0].price").isEqualTo(40.0);
        customer.get().uri(UC + "/products/{id}/variants", unpublished).exchange().expectStatus().isOk()
            .expectBody().jsonPath("$.length()").isEqualTo(0);
    }

    /**
     * Client that sends the admin credentials on every request.
     */
    private WebTestClient admin() {
        return webClient.mutate().defaultHeaders(headers -> headers.setBasicAuth("admin", "admin")).build();
    }

    /**
     * Sends a JSON body as admin to the console path with the given method, and leaves the status
     * check to the caller.
     */
    private WebTestClient.ResponseSpec send(HttpMethod method, String path, Object body) {
        return admin().method(method).uri(CONSOLE + path).bodyValue(body).exchange();
    }

    /**
     * Creates a category and returns its id. Unlike products, category creation is expected to
     * answer 200, not 201.
     */
    private Long category(Map<String, Object> request) {
        return ((Number) send(HttpMethod.POST, "/product-categories", request).expectStatus().isOk()
            .expectBody(Map.class).returnResult().getResponseBody().get("id")).longValue();
    }

    /**
     * Reads back a category's stored slug, since unique() made it random.
     */
    private String slugOf(Long category) {
        return (String) admin().get().uri(CONSOLE + "/product-categories/" + category).exchange()
            .expectBody(Map.class).returnResult().getResponseBody().get("slug");
    }

    /**
     * Creates a product, expects 201, and returns its id.
     */
    private Long createProduct(Map<String, Object> request) {
        return ((Number) send(HttpMethod.POST, "/products", request).expectStatus().isCreated()
            .expectBody(Map.class).returnResult().getResponseBody().get("id")).longValue();
    }

    /**
     * Copies into a HashMap because Map.of is immutable and rejects nulls. categoryId is added
     * only when one is given.
     */
    private static Map<String, Object> product(String title, String status, Long category,
        List<Map<String, Object>> variants) {
        var product = new java.util.HashMap<String, Object>(Map.of("title", title, "productType", "PHYSICAL",
            "status", status, "content", "<p>Ceramic</p>", "images", List.of("https://img.example/mug.png"),
            "productVariants", variants));
        if (category != null) {
            product.put("categoryId", category);
        }
        return product;
    }

    /**
     * Each variant has one spec pair and stock 5. A new variant (null id) is marked PUBLISHED. An
     * existing one is sent with its id and no status.
     */
    private static Map<String, Object> variant(Long id, String spec, String value, int price) {
        var variant = new java.util.HashMap<String, Object>(Map.of(
            "specValues", List.of(Map.of("name", spec, "value", value)), "price", price, "stock", 5));
        if (id != null) {
            variant.put("id", id);
        } else {
            variant.put("status", "PUBLISHED");
        }
        return variant;
    }

    /**
     * Appends a dash and the first 8 characters of a random UUID to the name.
     */
    private static String unique(String name) {
        return name + "-" + UUID.randomUUID().toString().substring(0, 8);
    }
}
