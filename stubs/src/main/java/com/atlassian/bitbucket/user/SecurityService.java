// Stand-in for the Bitbucket Server host API, which no registry serves: only what the plug-in and the stand-in host call.
package com.atlassian.bitbucket.user;

import com.atlassian.bitbucket.permission.Permission;

public interface SecurityService {
    EscalatedSecurityContext withPermission(Permission permission, String reason);
}
