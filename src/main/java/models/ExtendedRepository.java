/*
 * Wraps a repository with a mutable checked flag, which starts false until setChecked is called.
 * JsonUtils reads only the repository from it.
 */
package models;

import com.atlassian.bitbucket.repository.Repository;

/**
 * A Bitbucket repository, checked when the push hook is enabled in it.
 */
public class ExtendedRepository {

    private final Repository repository;
    private boolean checked;

    public ExtendedRepository(Repository repository) {
        this.repository = repository;
    }

    public Repository getRepository() {
        return repository;
    }

    public String getName() {
        return repository.getName();
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
