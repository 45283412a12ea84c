// Stands in for the Halo platform: the users of the site, read from the settings halo.users.
package run.halo.app.core.user.service;

import java.util.List;

import org.springframework.boot.context.properties.bind.Bindable;
import org.springframework.boot.context.properties.bind.Binder;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

import reactor.core.publisher.Mono;

import run.halo.app.core.extension.User;
import run.halo.app.extension.Metadata;

@Component
public class UserService {

    private final List<ConfiguredUser> users;

    public UserService(Environment environment) {
        this.users = Binder.get(environment)
            .bind("halo.users", Bindable.listOf(ConfiguredUser.class))
            .orElse(List.of());
    }

    public List<ConfiguredUser> getConfiguredUsers() {
        return users;
    }

    /**
     * A name not in halo.users gives an empty Mono in this stub, unlike Halo, whose UserService
     * fails with a user-not-found error.
     */
    public Mono<User> getUser(String username) {
        return Mono.justOrEmpty(users.stream()
            .filter(configured -> configured.name().equals(username))
            .findFirst()
            .map(configured -> {
                var user = new User();
                user.setMetadata(new Metadata());
                user.getMetadata().setName(configured.name());
                user.setSpec(new User.Spec());
                user.getSpec().setDisplayName(configured.displayName());
                user.getSpec().setEmail(configured.email());
                user.getSpec().setPhone(configured.phone());
                user.getSpec().setAvatar(configured.avatar());
                return user;
            }));
    }

    public record ConfiguredUser(String name, String password, List<String> roles, String displayName,
                                 String email, String phone, String avatar) {
    }
}
