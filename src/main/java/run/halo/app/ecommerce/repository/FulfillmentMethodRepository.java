/*
 * Plain reactive CRUD for fulfillment methods, with no custom queries.
 */
package run.halo.app.ecommerce.repository;

import org.springframework.data.r2dbc.repository.R2dbcRepository;
import org.springframework.stereotype.Repository;

import run.halo.app.ecommerce.entity.FulfillmentMethod;

@Repository
public interface FulfillmentMethodRepository extends R2dbcRepository<FulfillmentMethod, Long> {
}
