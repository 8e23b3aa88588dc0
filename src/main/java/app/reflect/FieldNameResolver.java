/*
 * Contract that maps a reflected Field to a name string.
 */
package app.reflect;

import java.lang.reflect.Field;

public interface FieldNameResolver {

    String getFieldName(Field field);
}
