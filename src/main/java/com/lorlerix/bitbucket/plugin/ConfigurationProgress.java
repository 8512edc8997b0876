/*
 * States of the project-integration save that ConfigureServlet reports and resets.
 */
package com.lorlerix.bitbucket.plugin;

public enum ConfigurationProgress {
    NONE,
    IN_PROGRESS,
    FAILED,
    DONE
}
