package biz.zalratro.entityrepository;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import biz.zalratro.entityquery.EntityQuery;
import biz.zalratro.fluentqueryengine.QueryEngine;

import java.sql.Connection;
import java.sql.DriverManager;

import javax.persistence.Column;
import javax.persistence.Id;
import javax.persistence.Table;

import org.junit.jupiter.api.Test;

class EntityQueryImplTest {

    @Table(name = "zq_item")
    public static class Item {
        @Id
        @Column(name = "id")
        public Integer id;
        @Column(name = "amount")
        public Short amount;
    }

    @Test
    void selectsAndStoresEntities() throws Exception {
        try (Connection connection = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/test", "postgres", "")) {
            connection.createStatement().execute("CREATE TABLE IF NOT EXISTS zq_item (id integer PRIMARY KEY, amount smallint)");
            try {
                EntityQuery entities = new EntityQueryImpl(new EntityMetadataRepository(Item.class), connection);
                Item item = new Item();
                item.id = 7;
                item.amount = 42;
                entities.insert(item);

                QueryEngine query = new QueryEngine(connection);
                Item selected = query.select("SELECT id, amount FROM zq_item WHERE id = :id")
                        .param("id", 7).getResult(Item.class).orElseThrow();
                assertEquals(42, (int) selected.amount);
                // текст, не начинающий оператор, выполняется как есть, а не как предыдущий запрос
                assertEquals(43, (int) query.select("VALUES (43)").getResult(Integer.class).orElseThrow());
                assertEquals(42, (int) entities.findById(Item.class, 7).orElseThrow().amount);

                entities.delete(item);
                assertTrue(entities.findById(Item.class, 7).isEmpty());
            } finally {
                connection.createStatement().execute("DROP TABLE zq_item");
            }
        }
    }

    @Test
    void generatesDistinctIdsOutsidePostgreSQL() throws Exception {
        try (Connection connection = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/", "root", "")) {
            connection.createStatement().execute("CREATE DATABASE IF NOT EXISTS test");
            connection.setCatalog("test");
            connection.createStatement().execute("CREATE TABLE IF NOT EXISTS zq_item (id integer PRIMARY KEY, amount smallint)");
            connection.setAutoCommit(false);
            try {
                EntityQuery entities = new EntityQueryImpl(new EntityMetadataRepository(Item.class), connection);
                // тысячи строк без id: случайные id не совпадают
                for (int i = 0; i < 2000; i++) {
                    Item item = new Item();
                    item.amount = 1;
                    entities.insert(item);
                }
            } finally {
                connection.rollback();
                connection.createStatement().execute("DROP TABLE zq_item");
            }
        }
    }
}
