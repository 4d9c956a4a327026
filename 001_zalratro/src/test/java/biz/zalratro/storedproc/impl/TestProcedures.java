package biz.zalratro.storedproc.impl;

import biz.zalratro.storedproc.api.Procedures;
import biz.zalratro.storedproc.api.StoredProcedure;

/** Контейнер хранимых процедур Java для тестов (вызов через StoredProcVirtual) */
@Procedures
public class TestProcedures {

	@StoredProcedure(name = "test_repeat", outputName = "result")
	public String repeat(String text, int count) {
		return text.repeat(count);
	}
}
