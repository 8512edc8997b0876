// Stand-in for the Bitbucket host's user interface: the host's actions as typed lines, a word and its arguments each.
package host;

import com.atlassian.bitbucket.hook.repository.StandardRepositoryHookTrigger;
import com.atlassian.bitbucket.pull.PullRequestAction;
import com.atlassian.sal.api.pluginsettings.PluginSettings;

import java.util.Arrays;

public class HostConsole {
    static final String HELP = String.join("\n",
            "as <user>                             take the following actions as that user",
            "push <project> <repo> [branch]        push a commit (repo-push)",
            "edit <project> <repo> [branch]        edit a file in the browser (file-edit)",
            "branch <project> <repo> <branch>      create a branch (branch-create)",
            "pr <project> <repo> <branch> <title>  open a pull request into the default branch",
            "pr-action <id> <ACTION>               e.g. UPDATED, DECLINED, COMMENTED, MERGED (merges it)",
            "create-repo <project> <repo>          delete-repo <project> <repo>",
            "create-project <key> <name>           delete-project <key>",
            "hook-on <project> <repo>              hook-off <project> <repo>   (the plug-in's push hook)",
            "setting <name> [value]                read or set a plug-in setting, e.g. webhookUrl",
            "uninstall                             uninstall the plug-in");

    private final BitbucketHost host;

    HostConsole(BitbucketHost host) {
        this.host = host;
    }

    String run(String[] words) {
        String hookKey = "com.lorlerix.bitbucket.server.lorlerix-integration:lorlerix-push-hook";
        switch (words[0]) {
            case "as":
                host.as(words[1]);
                return "acting as " + words[1];
            case "push":
            case "edit":
            case "branch":
                StandardRepositoryHookTrigger trigger = words[0].equals("push") ? StandardRepositoryHookTrigger.REPO_PUSH
                        : words[0].equals("edit") ? StandardRepositoryHookTrigger.FILE_EDIT : StandardRepositoryHookTrigger.BRANCH_CREATE;
                String branch = words.length > 3 ? words[3] : "master";
                return "commit " + host.push(words[1], words[2], branch, trigger) + " on " + branch + " (" + trigger.getId() + ")";
            case "pr":
                String title = String.join(" ", Arrays.copyOfRange(words, 4, words.length));
                return "pull request " + host.openPullRequest(words[1], words[2], words[3], title).getId() + " opened";
            case "pr-action":
                host.pullRequestAction(Long.parseLong(words[1]), PullRequestAction.valueOf(words[2].toUpperCase()));
                return "pull request " + words[1] + " " + words[2].toUpperCase();
            case "create-repo":
                return "repository " + host.createRepository(words[1], words[2]).getId() + " created";
            case "delete-repo":
                host.deleteRepository(words[1], words[2]);
                return "repository deleted";
            case "create-project":
                String name = String.join(" ", Arrays.copyOfRange(words, 2, words.length));
                return "project " + host.createProject(words[1], name).getId() + " created";
            case "delete-project":
                host.deleteProject(words[1]);
                return "project deleted";
            case "hook-on":
            case "hook-off":
                host.setHookEnabled(words[1], words[2], hookKey, words[0].equals("hook-on"));
                return "hook " + (host.isHookEnabled(words[1], words[2], hookKey) ? "on" : "off") + " in " + words[1] + "/" + words[2];
            case "setting":
                PluginSettings settings = host.getPluginSettings().createSettingsForKey(
                        "com.lorlerix.bitbucket.server.lorlerix-integration");
                if (words.length > 2) {
                    settings.put(words[1], words[2]);
                }
                return words[1] + " = " + settings.get(words[1]);
            case "uninstall":
                host.uninstallPlugin();
                return "plug-in uninstalled";
            default:
                return HELP;
        }
    }
}
