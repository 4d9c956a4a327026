/*
 * Job handler whose startJob passes the stored key and resource to GoalVM.RunResource and ignores
 * the connection it is given.
 */
package zalratro.os.services;

import ServiceClass.GJobHandler;

import zalratro.GoalVM;

import java.sql.Connection;

public class JobGoal extends GJobHandler {
    private final String key;
    private final String resource;

    public JobGoal(Connection conn, String key, String resource) {
        super(conn);
        this.key = key;
        this.resource = resource;
    }

    public void startJob(Connection conn) throws Exception {
        GoalVM.RunResource(key,resource);
    }
}
