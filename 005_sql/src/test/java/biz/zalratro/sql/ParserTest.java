package biz.zalratro.sql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.time.Duration;
import java.util.List;

import org.junit.jupiter.api.Test;

class ParserTest {

    @Test
    void rewritesParamsForPostgreSql() throws Exception {
        Parser parser = new Parser();
        parser.setPostgreSql(true);
        parser.setParamPattern("$%d");
        StringBuffer buf = new StringBuffer();
        int action = parser.parse(new Scanner("select top 5 name from users where name like :name and id > :id"), buf);
        assertEquals(SQLAction.SELECT, action);
        assertEquals(List.of("name", "id"), parser.params);
        assertEquals(List.of("USERS"), parser.tables);
        assertEquals("select name from users where name ILIKE $1 and id > $2 LIMIT 5", buf.toString());
    }

    @Test
    void unterminatedCommentFails() {
        assertThrows(Scanner.ScannerException.class, () -> new Scanner("/* x"));
    }

    @Test
    void commentsAtEndAndFunctions() {
        assertTimeoutPreemptively(Duration.ofSeconds(10), () -> {
            assertEquals(SQLAction.SELECT, new Parser().parse(new Scanner("select a from t -- c"), new StringBuffer()));
            assertEquals(SQLAction.SELECT, new Parser().parse(new Scanner("select a /* c **/ from t"), new StringBuffer()));
            Parser p = new Parser();
            p.setPostgreSql(true);
            StringBuffer b = new StringBuffer();
            p.parse(new Scanner("SELECT STUFF(name, 1, 2, 'x') FROM users"), b);
            assertEquals("SELECT STUFF(name,1,2,'x') FROM users", b.toString());
        });
    }
}
