/*
 * Checks QueryBuilder.toQueryString on JSON objects: fields are joined in their given order, an
 * empty string or null keeps its key with an empty value, and {} gives an empty string.
 */
package app.util.query;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class QueryBuilderTest {
    @Test
    public void joinsFieldsInTheirOrder() {
        assertEquals("b=1&a=x", QueryBuilder.toQueryString("{\"b\":1,\"a\":\"x\"}"));
    }

    @Test
    public void emptyOrNullValueKeepsItsKey() {
        assertEquals("a=&b=1&c=", QueryBuilder.toQueryString("{\"a\":\"\",\"b\":1,\"c\":null}"));
    }

    @Test
    public void noFieldsGivesEmptyString() {
        assertEquals("", QueryBuilder.toQueryString("{}"));
    }
}
