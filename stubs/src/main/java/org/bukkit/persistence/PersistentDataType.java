// Stand-in for the Paper server API: the value types that the plugin stores on entities.
package org.bukkit.persistence;

public interface PersistentDataType<P, C> {
    PersistentDataType<Byte, Byte> BYTE = new Primitive<>(Byte.class);
    PersistentDataType<Double, Double> DOUBLE = new Primitive<>(Double.class);

    Class<C> getComplexType();

    record Primitive<T>(Class<T> getComplexType) implements PersistentDataType<T, T> {
    }
}
