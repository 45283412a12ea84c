/*
 * Maps platform users to shop customers and looks customers up. ensureCustomerByUserId finds the
 * customer for a user id or creates one from the user's profile, then stamps its last-seen time in
 * a transaction before returning it. A lookup by id fails with a not-found error, while a batch
 * lookup with no ids returns nothing without querying.
 */
package run.halo.app.ecommerce.service.impl;

import java.time.Instant;
import java.util.Collection;
import java.util.Locale;
import java.util.stream.Stream;

import lombok.RequiredArgsConstructor;

import org.springframework.dao.DuplicateKeyException;
import org.springframework.stereotype.Service;
import org.springframework.transaction.reactive.TransactionalOperator;
import org.springframework.util.StringUtils;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.util.retry.Retry;

import run.halo.app.core.user.service.UserService;
import run.halo.app.ecommerce.entity.Customer;
import run.halo.app.ecommerce.repository.CustomerRepository;
import run.halo.app.ecommerce.service.CustomerService;
import run.halo.app.infra.exception.NotFoundException;

@Service
@RequiredArgsConstructor
class CustomerServiceImpl implements CustomerService {

    private final CustomerRepository customerRepository;

    private final UserService userService;

    private final TransactionalOperator tx;

    /**
     * If two requests create the same customer at once and the save fails with
     * DuplicateKeyException, the whole chain is resubscribed. The lookup then runs again and can
     * find the row the other request stored; up to three retries follow, so four attempts in all.
     * The last-seen update runs on every call, including for a new customer, and the customer
     * emitted is the one loaded before that update.
     */
    @Override
    public Mono<Customer> ensureCustomerByUserId(String userId) {
        return customerRepository.findByUserId(userId)
            .switchIfEmpty(createCustomerFromUser(userId))
            .retryWhen(Retry.max(3).filter(DuplicateKeyException.class::isInstance))
            .flatMap(customer -> updateLastSeenAt(customer.getId())
                .thenReturn(customer));
    }

    /**
     * Uses the user's metadata name as the user id and the display name as the first name, and
     * copies email, phone and avatar into a new active customer of type USER. A missing user ends
     * in a not-found error, which the retry above does not repeat.
     */
    private Mono<Customer> createCustomerFromUser(String userId) {
        return userService.getUser(userId)
            .switchIfEmpty(Mono.error(() -> new NotFoundException(
                "problemDetail.ecommerce.customer.userNotFound",
                new Object[]{userId},
                "User not found: " + userId)))
            .flatMap(user -> customerRepository.save(Customer.builder()
                .userId(user.getMetadata().getName())
                .firstName(user.getSpec().getDisplayName())
                .email(user.getSpec().getEmail())
                .phone(user.getSpec().getPhone())
                .avatar(user.getSpec().getAvatar())
                .status(Customer.CustomerStatus.ACTIVE)
                .type(Customer.CustomerType.USER)
                .build())
            );
    }


    @Override
    public Mono<Customer> findById(Long id) {
        return customerRepository.findById(id)
            .switchIfEmpty(Mono.error(() -> new NotFoundException(
                "problemDetail.ecommerce.customer.notFound",
                new Object[]{id},
                "Customer not found: " + id)));
    }

    @Override
    public Flux<Customer> findAllByIds(Collection<Long> ids) {
        // Null or empty input short-circuits to an empty Flux without a repository call.
        if (ids == null || ids.isEmpty()) {
            return Flux.empty();
        }
        return customerRepository.findAllById(ids);
    }

    private boolean matchesKeyword(Customer customer, String keyword) {
        return Stream.of(customer.getFirstName(), customer.getEmail(), customer.getPhone())
            .filter(StringUtils::hasText)
            .map(value -> value.toLowerCase(Locale.ENGLISH))
            .anyMatch(value -> value.contains(keyword));
    }

    /**
     * Reloads the customer by id, sets the current instant and saves it, all inside one
     * transaction through the operator. A customer that is no longer found is skipped silently.
     */
    private Mono<Void> updateLastSeenAt(Long customerId) {
        return customerRepository.findById(customerId)
            .flatMap(customer -> {
                customer.setLastSeenAt(Instant.now());
                return customerRepository.save(customer);
            })
            .then()
            .as(tx::transactional);
    }
}
