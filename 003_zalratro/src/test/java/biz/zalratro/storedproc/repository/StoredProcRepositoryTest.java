package biz.zalratro.storedproc.repository;

import static org.junit.jupiter.api.Assertions.assertEquals;

import biz.zalratro.beans.BeanContext;
import biz.zalratro.storedproc.api.Output;
import biz.zalratro.storedproc.api.Procedures;
import biz.zalratro.storedproc.api.StoredProcedure;

import java.util.Map;

import org.junit.jupiter.api.Test;

class StoredProcRepositoryTest {

    @Procedures
    public static class Calc {
        @StoredProcedure(name = "calc_sum", outputName = "total")
        public int sum(int a, Integer b, Output<String> text) {
            text.set(a + "+" + b);
            return a + b;
        }
    }

    @Test
    void executesByName() {
        StoredProcRepository repository = new StoredProcRepository();
        repository.registerClass(Calc.class);
        Map<String, Object> output = repository.getStoredProcMethodExecutor("CALC_SUM", new BeanContext())
                .execute(Map.of("a", 2, "b", 3));
        assertEquals(Map.of("total", 5, "text", "2+3"), output);
    }
}
