package tenx.common.zookeeper;

import java.util.List;

import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.OpResult;
import org.apache.zookeeper.Transaction;
import org.apache.zookeeper.ZooDefs;

/**
 * A ZooKeeper multi-op transaction: the operations are applied together on commit, or none is.
 */
public class ZkTransaction {

    private final Transaction _transaction;

    ZkTransaction(final Transaction transaction) {
        _transaction = transaction;
    }

    public void create(final String path, final byte[] data, final CreateMode mode) {
        _transaction.create(path, data, ZooDefs.Ids.OPEN_ACL_UNSAFE, mode);
    }

    public List<OpResult> commit() throws Exception {
        return _transaction.commit();
    }
}
