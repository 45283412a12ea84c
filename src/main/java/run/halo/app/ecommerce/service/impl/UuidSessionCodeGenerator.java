/*
 * Serves as the session code generator by inheriting the UUID-based order code generator
 * unchanged.
 */
package run.halo.app.ecommerce.service.impl;

class UuidSessionCodeGenerator extends UuidOrderCodeGenerator implements SessionCodeGenerator {
}
