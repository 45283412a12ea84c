/*
 * Builds, prices and tears down checkout contexts for a reactive storefront. createContext picks a
 * path from the request source. A buy-now request is checked against one published, in-stock
 * variant and its published product. A cart request loads the customer's cart rows and checks
 * every variant and product the same way. Both paths assign a generated id, decide whether
 * shipping is needed and run calculate, which builds per-item price details, asks ShippingService
 * for shipping lines and sums totals into a CalculateResult stored on the context. cleanUpContext
 * later deletes the purchased cart rows and removes the context from the web session.
 */
package run.halo.app.ecommerce.service.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jspecify.annotations.Nullable;
import org.springframework.stereotype.Service;
import org.springframework.util.AlternativeJdkIdGenerator;
import org.springframework.util.IdGenerator;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;
import reactor.core.scheduler.Scheduler;
import reactor.core.scheduler.Schedulers;

import run.halo.app.ecommerce.entity.CartItem;
import run.halo.app.ecommerce.entity.Product;
import run.halo.app.ecommerce.entity.ProductVariant;
import run.halo.app.ecommerce.exception.BadRequestException;
import run.halo.app.ecommerce.model.CalculateResult;
import run.halo.app.ecommerce.model.CheckoutContext;
import run.halo.app.ecommerce.model.CheckoutItemPayload;
import run.halo.app.ecommerce.model.CheckoutSource;
import run.halo.app.ecommerce.model.PrepareCheckoutRequest;
import run.halo.app.ecommerce.model.VerifiedCheckoutItem;
import run.halo.app.ecommerce.repository.CartItemRepository;
import run.halo.app.ecommerce.repository.ProductRepository;
import run.halo.app.ecommerce.repository.ProductVariantRepository;
import run.halo.app.ecommerce.service.CheckoutService;
import run.halo.app.ecommerce.service.ShippingService;

@Service
@RequiredArgsConstructor
@Slf4j
class CheckoutServiceImpl implements CheckoutService {

    private final ProductRepository productRepository;

    private final ProductVariantRepository productVariantRepository;

    private final CartItemRepository cartItemRepository;

    private final ShippingService shippingService;

    /**
     * Generates checkout context ids; both creation paths call it inside a Mono subscribed on the
     * scheduler below.
     */
    private final IdGenerator idGenerator = new AlternativeJdkIdGenerator();

    /**
     * Scheduler on which id generation in both creation paths is subscribed.
     */
    private Scheduler scheduler = Schedulers.boundedElastic();

    /**
     * Entry point for a context that carries only verified items. The distinct variant ids are
     * loaded into a map keyed by id and handed to the overload below. Ids with no stored variant
     * are simply missing from the map rather than raising an error here.
     */
    @Override
    public Mono<CalculateResult> calculate(CheckoutContext context) {
        // A set, so two items on the same variant need only one lookup.
        var variantIds = context.getItems()
            .stream()
            .map(VerifiedCheckoutItem::getProductVariantId)
            .collect(Collectors.toSet());

        return productVariantRepository.findAllById(variantIds)
            .collectMap(ProductVariant::getId)
            .flatMap(variantMap ->
                calculate(CheckoutCalculateContext.builder()
                    .checkoutContext(context)
                    .productVariantMap(variantMap)
                    .build())
            );
    }

    /**
     * Prices a context without any catalogue lookups of its own; the variant map is passed through
     * only to the shipping calculation. Item details are computed eagerly, while shipping and
     * totals are deferred into the returned Mono.
     */
    @Override
    public Mono<CalculateResult> calculate(CheckoutCalculateContext context) {
        var checkoutContext = context.checkoutContext();
        var productVariantMap = context.productVariantMap();

        var result = new CalculateResult();

        var itemDetails = checkoutContext.getItems()
            .stream()
            .map(item -> {
                var quantityBd = new BigDecimal(item.getQuantity());
                // A missing, zero or negative original price falls back to the sale price, so that
                // item shows no discount. Example: original 120, price 100, quantity 2 gives
                // original subtotal 240, sale subtotal 200 and discount 40; with a null original
                // price both subtotals are 200 and the discount is 0.
                var originalPrice = Optional.ofNullable(item.getOriginalPrice())
                    .filter(p -> p.signum() > 0)
                    .orElse(item.getPrice());
                var originalSubtotal = originalPrice.multiply(quantityBd);
                var saleSubtotal = item.getPrice().multiply(quantityBd);
                var discountAmount = originalSubtotal.subtract(saleSubtotal);
                return CalculateResult.ItemPriceDetail.builder()
                    .productVariantId(item.getProductVariantId())
                    .originalPrice(originalPrice)
                    .salePrice(item.getPrice())
                    .originalSubtotal(originalSubtotal)
                    .saleSubtotal(saleSubtotal)
                    .discountAmount(discountAmount)
                    .quantity(item.getQuantity())
                    .build();
            }).toList();
        result.setItemDetails(itemDetails);

        // The shipping service is given the item details computed above; this only builds the
        // publisher, and nothing runs until the return below subscribes.
        var calculateShippingFee =
            shippingService.calculate(ShippingService.ShippingCalculationContext.builder()
                    .checkoutContext(checkoutContext)
                    .productVariantMap(productVariantMap)
                    .itemDetails(itemDetails)
                .build());

        // Deferred because it reads getShippingDetails, which is only set once the shipping lines
        // have been collected; running it earlier would find no shipping details.
        var calculateAmount = Mono.fromRunnable(() -> {
            var saleTotalAmount = result.getItemDetails()
                .stream()
                .map(CalculateResult.ItemPriceDetail::saleSubtotal)
                .reduce(BigDecimal.ZERO, BigDecimal::add);
            var originalTotalAmount = result.getItemDetails()
                .stream()
                .map(CalculateResult.ItemPriceDetail::originalSubtotal)
                .reduce(BigDecimal.ZERO, BigDecimal::add);
            var productDiscountAmount = itemDetails.stream()
                .map(CalculateResult.ItemPriceDetail::discountAmount)
                .reduce(BigDecimal.ZERO, BigDecimal::add);
            var shippingFeeAmount = result.getShippingDetails()
                .stream()
                .map(CalculateResult.ShippingFeeDetail::shippingFee)
                .reduce(BigDecimal.ZERO, BigDecimal::add);
            // Only item-level discounts count towards the total discount.
            var totalDiscountAmount = productDiscountAmount;
            // Sale subtotals already have the discounts applied, so the discount is not subtracted
            // again; e.g. sale total 200 plus shipping 15 gives payable 215.
            var payableAmount = saleTotalAmount.add(shippingFeeAmount);
            result.setSaleTotalAmount(saleTotalAmount);
            result.setOriginalTotalAmount(originalTotalAmount);
            result.setTotalDiscountAmount(totalDiscountAmount);
            result.setShippingFeeAmount(shippingFeeAmount);
            result.setPayableAmount(payableAmount);
        });

        // The order matters: collect every shipping line (an empty flux yields an empty list and
        // so shipping 0), store them on result, run the totals, then emit that same result object.
        return calculateShippingFee.collectList()
            .doOnNext(result::setShippingDetails)
            .then(calculateAmount)
            .thenReturn(result);

    }

    /**
     * customerId may be null because only the cart path needs it; buy-now reads everything from
     * the request and the catalogue.
     */
    @Override
    public Mono<CheckoutContext> createContext(@Nullable Long customerId, PrepareCheckoutRequest request) {
        var source = request.source();
        return switch (source) {
            case BUY_NOW -> createFromBuyNow(request);
            case CART -> {
                if (customerId == null) {
                    yield Mono.error(() -> new BadRequestException("problemDetail.ecommerce.checkout.customerIdRequired",
                        null,
                        "Customer id must be provided for cart checkout source."));
                }
                yield createFromCart(customerId, request);
            }
            // Any other source value fails with a bad request that names the source.
            default -> Mono.error(() ->
                new BadRequestException("problemDetail.ecommerce.checkout.unsupportedSource",
                    new Object[]{source},
                    "Unsupported checkout source: %s".formatted(source)));
        };
    }

    /**
     * Runs once checkout is done with a context. Cart-sourced contexts lose their cart rows, and
     * the stored context is removed from the web session for every source. Cart deletion completes
     * before the session is touched, and an error from the deletion skips the session step.
     */
    @Override
    public Mono<Void> cleanUpContext(ServerWebExchange exchange, CheckoutContext context) {
        var cleanUpCartItems = Mono.just(context)
            .filter(c -> CheckoutSource.CART.equals(context.getSource()))
            .flatMap(c -> {
                // Buy-now items carry no cart item id, and null or non-positive ids are dropped,
                // so only real cart rows are deleted; if none remain, deletion is skipped
                // entirely.
                var cartItemIds = c.getItems()
                    .stream()
                    .map(VerifiedCheckoutItem::getCartItemId)
                    .filter(Objects::nonNull)
                    .filter(id -> id > 0)
                    .collect(Collectors.toSet());
                if (cartItemIds.isEmpty()) {
                    return Mono.empty();
                }
                log.debug("Cleaning up cart items with ids: {}", cartItemIds);
                return cartItemRepository.deleteAllById(cartItemIds);
            });
        // The static helper removes the stored checkout context from the exchange's session.
        var cleanUpSession =  exchange.getSession()
            .doOnNext(CheckoutService::removeCheckoutContextFromSession);
        return cleanUpCartItems
            .then(cleanUpSession)
            .then();
    }


    /**
     * Validates the single buy-now item, then loads its variant and product. It fails with a
     * specific bad request at the first check that fails: variant missing or not published, not
     * enough stock, then product missing or not published. Prices come from the stored variant,
     * not from the request.
     */
    private Mono<CheckoutContext> createFromBuyNow(PrepareCheckoutRequest request) {
        var items = request.items();
        if (items.size() != 1) {
            return Mono.error(
                () -> new BadRequestException("problemDetail.ecommerce.checkout.buyNowMustHaveOneItem",
                    null,
                    "Buy now source must have exactly one checkout item."
                )
            );
        }
        var item = items.getFirst();
        if (!isValidId(item.productVariantId()) ||
            !isValidQuantity(item.quantity())
        ) {
            return Mono.error(
                () -> new BadRequestException("problemDetail.ecommerce.checkout.invalidBuyNowItem",
                    null,
                    "Invalid product variant id or quantity for buy now checkout item."
                )
            );
        }
        // Each filter is paired with its own switchIfEmpty, so an empty result after the stock
        // filter can only mean insufficient stock. The missing-variant case has already been
        // turned into an error by then.
        return productVariantRepository.findById(item.productVariantId())
            .filter(variant -> ProductVariant.ProductVariantStatus.PUBLISHED.equals(variant.getStatus()))
            .switchIfEmpty(
                Mono.error(
                    () -> new BadRequestException(
                        "problemDetail.ecommerce.checkout.productVariantNotExistOrNotAvailable",
                        new Object[]{item.productVariantId()},
                        "The product variant with id " +
                            item.productVariantId() +
                            " does not exist or is not available."
                    )
                )
            )
            .filter(variant -> hasSufficientStock(variant, item.quantity()))
            .switchIfEmpty(
                Mono.error(
                    () -> new BadRequestException(
                        "problemDetail.ecommerce.checkout.productVariantNotEnoughStock",
                        new Object[]{item.productVariantId()},
                        "The product variant with id " +
                            item.productVariantId() +
                            " does not have enough stock."
                    )
                )
            )
            .zipWhen(variant ->
                productRepository.findById(variant.getProductId())
                    .filter(p -> Product.ProductStatus.PUBLISHED.equals(p.getStatus()))
                    .switchIfEmpty(
                        Mono.error(
                            () -> new BadRequestException("problemDetail.ecommerce.checkout.productNotExistOrNotAvailable",
                                new Object[]{variant.getProductId()},
                                "The product with id " +
                                    variant.getProductId() +
                                    " does not exist or is not available."
                            )
                        )
                    )
            )
            .flatMap(tuple2 -> {
                // The product was loaded only after the variant passed its checks, using the
                // variant's product id; the pair carries both into context creation.
                var variant = tuple2.getT1();
                var product = tuple2.getT2();

                // Id generation runs on the bounded elastic scheduler before the context is
                // assembled. The context is then priced with a one-entry map holding the variant
                // already loaded, and the result is attached to the context before it is emitted.
                return Mono.fromCallable(idGenerator::generateId)
                    .subscribeOn(scheduler)
                    .map(id -> {
                        var quantity = item.quantity();
                        var context = new CheckoutContext();
                        context.setId(idGenerator.generateId().toString());
                        context.setSource(CheckoutSource.BUY_NOW);
                        context.setItems(
                            List.of(VerifiedCheckoutItem.builder()
                                .productVariantId(variant.getId())
                                .price(variant.getPrice())
                                .originalPrice(variant.getOriginalPrice())
                                .quantity(quantity)
                                .selectedShippingRateId(item.selectedShippingRateId())
                                .build()
                            )
                        );
                        context.setSelectedAddressId(request.selectedAddressId());
                        // An explicit variant flag wins. When it is null, shipping is required
                        // only if the product type is PHYSICAL, so a variant of a non-physical
                        // product with no flag needs no shipping.
                        if (variant.getIsShippingRequired() == null) {
                            var isShippingRequired = product.getProductType() == Product.ProductType.PHYSICAL;
                            context.setIsShippingRequired(isShippingRequired);
                        } else {
                            context.setIsShippingRequired(variant.getIsShippingRequired());
                        }
                        return context;
                    })
                    .flatMap(context ->
                        calculate(CheckoutCalculateContext.builder()
                            .checkoutContext(context)
                            .productVariantMap(Map.of(variant.getId(), variant))
                            .build())
                            .doOnNext(context::setCalculateResult)
                            .thenReturn(context)
                    );
            });
    }


    /**
     * Checks the request before any lookup: there must be at least one item, and each must carry a
     * positive cart item id. Quantities come from the stored cart rows, not from the payload; the
     * payload only says which rows to buy and the chosen shipping rate for each row.
     */
    private Mono<CheckoutContext> createFromCart(Long customerId, PrepareCheckoutRequest request) {
        var items = request.items();
        if (items.isEmpty()) {
            return Mono.error(
                () -> new BadRequestException("problemDetail.ecommerce.checkout.cartMustHaveItems",
                    null,
                    "Cart source must have at least one checkout item."
                )
            );
        }
        var invalid = items.stream().anyMatch(item -> !isValidId(item.cartItemId()));
        if (invalid) {
            return Mono.error(
                () -> new BadRequestException("problemDetail.ecommerce.checkout.invalidCartItem",
                    null,
                    "Invalid cart id or quantity for cart checkout items."
                )
            );
        }
        // Duplicate ids collapse here, and the count check below compares against this set.
        var cartItemIds = items.stream()
            .map(CheckoutItemPayload::cartItemId)
            .collect(Collectors.toSet());
        // The query is scoped to the customer, so ids of another customer's rows are not returned.
        // Every requested id must be found: for requested ids {5, 7} where only 5 belongs to the
        // customer, one row against two ids turns the list into an error.
        return cartItemRepository.findAllByCustomerIdAndIdIn(customerId, cartItemIds)
            .collectList()
            .filter(cartItems -> cartItems.size() == cartItemIds.size())
            .switchIfEmpty(Mono.error(
                () -> new BadRequestException("problemDetail.ecommerce.checkout.invalidCartItem",
                    null,
                    "Invalid cart id or quantity for cart checkout items."
                )
            ))
            .flatMap(cartItems -> {
                // Variants are loaded in one query keyed by id, then the products for those
                // variants in a second query; ids missing from either map are reported by the loop
                // below.
                var productVariantIds = cartItems.stream()
                    .map(CartItem::getProductVariantId)
                    .collect(Collectors.toSet());
                return productVariantRepository.findAllById(productVariantIds)
                    .collectMap(ProductVariant::getId)
                    .zipWhen(variantMap ->
                        {
                            var productIds = variantMap.values().stream()
                                .map(ProductVariant::getProductId)
                                .collect(Collectors.toSet());
                            return listProducts(productIds);
                        }
                    )
                    .flatMap(tuple2 -> {
                        var variantMap = tuple2.getT1();
                        var productMap = tuple2.getT2();

                        var verifiedItems = new ArrayList<VerifiedCheckoutItem>(cartItems.size());
                        // Links each cart row back to its payload entry so the row's shipping rate
                        // can be read; each row id is present because the rows were fetched by
                        // exactly those ids.
                        var itemMap = items.stream()
                            .collect(Collectors.toMap(CheckoutItemPayload::cartItemId, Function.identity()));
                        // verify variants and products
                        var isShippingRequired = false;
                        // The loop stops at the first failing cart row and returns its error; rows
                        // are checked in the order the query returned them. Shipping is required
                        // for the whole checkout if any single row needs it.
                        for (var cartItem : cartItems) {
                            var variant = variantMap.get(cartItem.getProductVariantId());
                            if (variant == null) {
                                return Mono.error(
                                    () -> new BadRequestException("problemDetail.ecommerce.checkout.productVariantNotExist",
                                        new Object[]{cartItem.getProductVariantId()},
                                        "The product variant with id " +
                                            cartItem.getProductVariantId() +
                                            " does not exist."
                                    )
                                );
                            }
                            if (!ProductVariant.ProductVariantStatus.PUBLISHED.equals(variant.getStatus())) {
                                return Mono.error(
                                    () -> new BadRequestException(
                                        "problemDetail.ecommerce.checkout.productVariantNotAvailable",
                                        new Object[]{variant.getId()},
                                        "The product variant with id " +
                                            variant.getId() +
                                            " is not available for purchase."
                                    )
                                );
                            }
                            var product = productMap.get(variant.getProductId());
                            if ( product == null) {
                                return Mono.error(
                                    () -> new BadRequestException("problemDetail.ecommerce.checkout.productNotExist",
                                        new Object[]{variant.getProductId()},
                                        "The product with id " +
                                            variant.getProductId() +
                                            " does not exist."
                                    )
                                );
                            }
                            if (!Product.ProductStatus.PUBLISHED.equals(product.getStatus())) {
                                return Mono.error(
                                    () -> new BadRequestException("problemDetail.ecommerce.checkout.productNotAvailable",
                                        new Object[]{product.getId()},
                                        "The product with id " +
                                            product.getId() +
                                            " is not available for purchase."
                                    )
                                );
                            }
                            // The buy-now rule applied per row: an explicit variant flag decides,
                            // otherwise a physical product needs shipping. Once true, the flag
                            // stays true for later rows.
                            if (variant.getIsShippingRequired() == null) {
                                var productType = product.getProductType();
                                if (productType == Product.ProductType.PHYSICAL) {
                                    isShippingRequired = true;
                                }
                            } else if (variant.getIsShippingRequired()) {
                                isShippingRequired = true;
                            }
                            var price = variant.getPrice();
                            var selectedShippingRateId = itemMap.get(cartItem.getId()).selectedShippingRateId();
                            var quantity = cartItem.getQuantity();
                            verifiedItems.add(VerifiedCheckoutItem.builder()
                                .productVariantId(variant.getId())
                                .selectedShippingRateId(selectedShippingRateId)
                                .cartItemId(cartItem.getId())
                                .originalPrice(variant.getOriginalPrice())
                                .price(price)
                                .quantity(quantity)
                                .build());
                            // Stock is checked against the cart row's quantity under the rules of
                            // hasSufficientStock.
                            if (!hasSufficientStock(variant, quantity)) {
                                return Mono.error(
                                    () -> new BadRequestException(
                                        "problemDetail.ecommerce.checkout.productVariantNotEnoughStock",
                                        new Object[]{variant.getId()},
                                        "The product variant with id " +
                                            variant.getId() +
                                            " does not have enough stock."
                                    )
                                );
                            }
                        }
                        // Copied into an effectively final local so the lambda below can capture
                        // it.
                        var finalIsShippingRequired = isShippingRequired;
                        // The context gets the generated id and is then priced with the full
                        // variant map; the result is attached before the context is emitted.
                        return Mono.fromCallable(idGenerator::generateId)
                            .subscribeOn(scheduler)
                            .map(id -> {
                            var context = new CheckoutContext();
                            context.setId(id.toString());
                            context.setSource(CheckoutSource.CART);
                            context.setItems(verifiedItems);
                            context.setIsShippingRequired(finalIsShippingRequired);
                            context.setSelectedAddressId(request.selectedAddressId());
                            return context;
                        }).flatMap(context ->
                            calculate(CheckoutCalculateContext.builder()
                                .checkoutContext(context)
                                .productVariantMap(variantMap)
                                .build())
                                .doOnNext(context::setCalculateResult)
                                .thenReturn(context)
                        );
                    });
            });
    }

    /**
     * Products keyed by id; ids without a stored product are absent from the map rather than
     * raising an error.
     */
    private Mono<Map<Long, Product>> listProducts(Collection<Long> productIds) {
        return productRepository.findAllById(productIds)
            .collectMap(Product::getId);
    }

    /**
     * Stock limits a purchase only when inventory tracking is explicitly true; null or false
     * tracking lets any quantity pass. With tracking on, stock 3 allows quantity 3 but not 4, and
     * a null stock refuses every quantity.
     */
    private static boolean hasSufficientStock(ProductVariant variant, Integer requestedQuantity) {
        if (!Boolean.TRUE.equals(variant.getTrackInventory())) {
            // Inventory tracking is disabled, assume unlimited stock
            return true;
        }
        var stock = variant.getStock();
        return stock != null && stock >= requestedQuantity;
    }

    /**
     * Null, zero and negative quantities are all rejected.
     */
    private static boolean isValidQuantity(Integer quantity) {
        return quantity != null && quantity > 0;
    }

    /**
     * Ids must be present and positive; 0 counts as invalid.
     */
    private static boolean isValidId(Long id) {
        return id != null && id > 0L;
    }

}
