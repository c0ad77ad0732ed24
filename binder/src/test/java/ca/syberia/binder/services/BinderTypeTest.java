/*
 * Checks that getBinderType maps the exact texts "File binder" and "Web binder" to their constants
 * and returns null for any other text or null.
 */
package ca.syberia.binder.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class BinderTypeTest {

    @Test
    public void binderTypeFromItsText() {
        assertEquals(BinderType.FileBinder, BinderType.getBinderType("File binder"));
        assertEquals(BinderType.WebBinder, BinderType.getBinderType("Web binder"));
        assertNull(BinderType.getBinderType("WebBinder"));
        assertNull(BinderType.getBinderType(null));
    }
}
