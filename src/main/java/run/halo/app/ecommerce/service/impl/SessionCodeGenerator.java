package run.halo.app.ecommerce.service.impl;

import run.halo.app.ecommerce.service.OrderCodeGenerator;

/**
 * Generates payment session codes, the same way as order codes.
 */
interface SessionCodeGenerator extends OrderCodeGenerator {
}
