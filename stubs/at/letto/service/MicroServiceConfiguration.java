// Stand-in for the configuration of the external login micro-service; it hands out the local LoginService stand-in.
package at.letto.service;

import java.util.UUID;

import lombok.Getter;

@Getter
public class MicroServiceConfiguration {
    private final LoginService loginService = new LoginService();
    private final String jwtSecret = UUID.randomUUID().toString();
}
