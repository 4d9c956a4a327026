package biz.zalratro.storedproc.repository;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class GlobalStoredProcRepositoryTest {

    @Test
    void findsContainerInImplPackage() {
        assertTrue(GlobalStoredProcRepository.REPOSITORY.hasStoredProc("ping"));
    }
}
