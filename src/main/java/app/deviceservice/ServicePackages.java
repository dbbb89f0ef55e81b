package app.deviceservice;

import java.util.Arrays;
import java.util.List;

/**
 * Packages that may host the trusted SMF carrier service, in the order they are tried.
 */
public final class ServicePackages {
    public static final List<String> servicePackages = Arrays.asList("com.evdaro.ms.smf");
}
