// Stand-in for the host's Active Objects service: hands on to net.java.ao's EntityManager over an in-memory H2 database.
package host;

import com.atlassian.activeobjects.external.ActiveObjects;

import java.sql.SQLException;
import java.util.concurrent.atomic.AtomicInteger;

import net.java.ao.DBParam;
import net.java.ao.EntityManager;
import net.java.ao.Query;
import net.java.ao.RawEntity;
import net.java.ao.atlassian.AtlassianFieldNameConverter;
import net.java.ao.atlassian.AtlassianTableNameConverter;
import net.java.ao.builder.EntityManagerBuilder;

public class HostActiveObjects implements ActiveObjects {
    private static final AtomicInteger databases = new AtomicInteger();

    private final EntityManager entityManager;

    /** Tables are named AO_ + a hash of the plug-in key + the entity's name, as the host names them. */
    public HostActiveObjects(String pluginKey) {
        String prefix = String.format("AO_%06X_", pluginKey.hashCode() & 0xFFFFFF);
        // Each instance opens its own in-memory H2 database, numbered by the shared counter and
        // kept until the JVM exits, so entities live only in this process, unlike the host's
        // service, which keeps them in the host's configured database.
        entityManager = EntityManagerBuilder.url("jdbc:h2:mem:ao" + databases.incrementAndGet() + ";DB_CLOSE_DELAY=-1")
                .username("sa").password("").none()
                .tableNameConverter(new AtlassianTableNameConverter(prefix::concat))
                .fieldNameConverter(new AtlassianFieldNameConverter())
                .build();
    }

    @SuppressWarnings("unchecked")
    public void migrate(Class<?>... entities) {
        run(() -> {
            entityManager.migrate((Class<? extends RawEntity<?>>[]) entities);
            return null;
        });
    }

    @Override
    public <T extends RawEntity<K>, K> T create(Class<T> type, DBParam... params) {
        return run(() -> entityManager.create(type, params));
    }

    @Override
    public <T extends RawEntity<K>, K> T get(Class<T> type, K key) {
        return run(() -> entityManager.get(type, key));
    }

    @Override
    public <T extends RawEntity<K>, K> T[] find(Class<T> type) {
        return run(() -> entityManager.find(type));
    }

    @Override
    public <T extends RawEntity<K>, K> T[] find(Class<T> type, Query query) {
        return run(() -> entityManager.find(type, query));
    }

    @Override
    public void delete(RawEntity<?>... entities) {
        run(() -> {
            entityManager.delete(entities);
            return null;
        });
    }

    private interface SqlCall<T> {
        T call() throws SQLException;
    }

    /** The host's service throws its SQL failures unchecked. */
    private static <T> T run(SqlCall<T> call) {
        try {
            return call.call();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }
}
