/*
 * Turns a list of repositories into one JSON object for a webhook. Each repository is mapped
 * through ConvertUtils, with its default branch from BranchServiceManager and the clone links the
 * user may see.
 */
package utils;

import Manager.BranchServiceManager;

import com.atlassian.bitbucket.user.ApplicationUser;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.List;

import models.ExtendedRepository;

public class JsonUtils {

    private static final String SENDER = "sender";

    /**
     * Returns {propertyName: [repository payloads], "sender": actor payload}; the sender only when
     * includeSender is set.
     */
    public static JsonObject getAddedOrRemovedRepositoriesToJson(String propertyName, List<ExtendedRepository> repositories,
                                                                 ApplicationUser user, boolean includeSender) {
        Gson gson = new Gson();
        // The array follows the list's order. An empty list gives an empty array under
        // propertyName, not a missing property.
        JsonArray repositoriesJson = new JsonArray();
        for (ExtendedRepository extendedRepository : repositories) {
            repositoriesJson.add(gson.toJsonTree(ConvertUtils.convertToRepositoryDto(extendedRepository.getRepository(),
                    BranchServiceManager.getDefaultBranch(extendedRepository.getRepository()), user)));
        }
        JsonObject result = new JsonObject();
        result.add(propertyName, repositoriesJson);
        // With includeSender set and a null user, "sender" is present as JSON null.
        if (includeSender) {
            result.add(SENDER, gson.toJsonTree(ConvertUtils.convertToActorDto(user)));
        }
        return result;
    }
}
