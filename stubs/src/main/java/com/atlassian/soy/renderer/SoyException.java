// Stand-in for the Bitbucket Server host API, which no registry serves: only what the plug-in and the stand-in host call.
package com.atlassian.soy.renderer;

public class SoyException extends RuntimeException {
    public SoyException(String message, Throwable cause) {
        super(message, cause);
    }
}
