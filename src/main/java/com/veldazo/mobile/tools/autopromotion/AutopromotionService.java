/*
 * Contract for tracking which Application entries are installed, marking them as installed, and
 * picking a random one that was never installed. The Callable goes to an installation recheck
 * named as running on a separate thread.
 */
package com.veldazo.mobile.tools.autopromotion;

import java.util.List;
import java.util.concurrent.Callable;

public interface AutopromotionService {
    void checkIfNewApplicationsHasBeenInstalledInSeparatedThread(Callable<?> callable);

    List<Application> getInstalledApplications();

    Application getRandomNeverInstalledApplication();

    boolean isInstalled(Application application);

    void markApplicationAsInstalled(Application application);
}
