/*
 * Keeps a bounded set of connected WebSocket clients for one uri and buffer size, using Apache
 * Commons Pool. The pool asks the inner factory to build and connect a client, then to close it.
 * Before a borrow it marks the client running, and on return it clears the client and marks it not
 * running. Clients are checked on both borrow and return, and any that fail are closed and
 * dropped.
 */
package com.garvarex.tools;

import org.apache.commons.pool2.BasePooledObjectFactory;
import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.impl.DefaultPooledObject;
import org.apache.commons.pool2.impl.GenericObjectPool;
import org.apache.commons.pool2.impl.GenericObjectPoolConfig;

public class zWebSocketClientPool {

    /**
     * The uri and buffer size must be set through SetConfig before the pool calls create.
     */
    public class zWebSocketClientFactory extends BasePooledObjectFactory<zWebSocketClient> {

        String uri;
        int buffersize;

        public void SetConfig(String uri, int buffersize)
        {
            this.uri = uri;
            this.buffersize = buffersize;
        }

        @Override
        public zWebSocketClient create() throws Exception {
            zWebSocketClient wsc = new zWebSocketClient(buffersize);
            // If connecting throws, borrowObject passes the exception on, and GetResource then
            // gives null.
            wsc.Connect(uri);

            return wsc;
        }

        @Override
        public void destroyObject(PooledObject<zWebSocketClient> pooledObject) throws Exception {
            zWebSocketClient wsc = pooledObject.getObject();
            wsc.Close();
        }

        @Override
        public PooledObject<zWebSocketClient> wrap(zWebSocketClient wsc) {
            PooledObject<zWebSocketClient> dpo = new DefaultPooledObject<zWebSocketClient>(wsc);

            return dpo;
        }

        @Override
        public boolean validateObject(PooledObject<zWebSocketClient> pooledObject) {

            boolean retval = false;
            zWebSocketClient zwsc = pooledObject.getObject();
            // A client passes only when it is connected, has no error and is marked running.
            retval = zwsc.IsConnected() && !zwsc.isError() && zwsc.isRunning();

            return retval;
        }

        @Override
        public void activateObject(PooledObject<zWebSocketClient> pooledObject) {
            // On borrow the pool activates a client before validating it. Setting running here
            // keeps a healthy idle client from failing validateObject.
            pooledObject.getObject().setRunning(true);
        }

        @Override
        public void passivateObject(PooledObject<zWebSocketClient> pooledObject) {
            zWebSocketClient zwsc = pooledObject.getObject();
            // On return the pool validates first and passivates after, so idle clients sit cleared
            // with running false.
            zwsc.Clear();
            pooledObject.getObject().setRunning(false);
        }

    }

    GenericObjectPoolConfig config = null;
    zWebSocketClientFactory factory = null;
    GenericObjectPool<zWebSocketClient> pool = null;
    String uri;
    int buffersize;
    int maxobjects;
    int maxidleobjects;

    public zWebSocketClientPool(int maxobjects, int maxidleobjects, String uri, int buffersize) {

        this.maxobjects = maxobjects;
        this.maxidleobjects = maxidleobjects;
        this.uri = uri;
        this.buffersize = buffersize;

        config = new GenericObjectPoolConfig();
        config.setMaxTotal(maxobjects);
        config.setMaxIdle(maxidleobjects);
        // When all maxobjects clients are lent out, a borrow waits up to 30000 ms, then throws.
        config.setBlockWhenExhausted(true);
        config.setMaxWaitMillis(30000);
        config.setTestOnBorrow(true);
        config.setTestOnReturn(true);

        factory = new zWebSocketClientFactory();
        factory.SetConfig(uri, buffersize);

        pool = new GenericObjectPool(factory, config);

    }

    // Returns null if no client could be borrowed (e.g. timeout or connect failure)
    public zWebSocketClient GetResource()
    {
        zWebSocketClient retval = null;
        try {
            retval = pool.borrowObject();
        } catch (Exception e) {
        }

        return retval;
    }

    public void ReturnResource(zWebSocketClient wsc)
    {
        // Returning a client that this pool did not lend makes returnObject throw.
        pool.returnObject(wsc);
    }

    public void destroy() {
        // Closes the idle clients through destroyObject, and later borrows fail.
        pool.close();
    }

}
