package run.halo.app.ecommerce.model;

/**
 * The shop group of the system settings.
 *
 * @param disabled whether the shop pages are closed
 */
public record ShopSystemSetting(Boolean disabled) {
}
