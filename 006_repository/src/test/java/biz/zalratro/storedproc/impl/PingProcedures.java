package biz.zalratro.storedproc.impl;

import biz.zalratro.storedproc.api.Procedures;
import biz.zalratro.storedproc.api.StoredProcedure;

@Procedures
public class PingProcedures {
    @StoredProcedure
    public void ping() {
    }
}
