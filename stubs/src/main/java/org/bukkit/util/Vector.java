// Stand-in for the Paper server API: a mutable 3D vector; multiply and normalize change it and return it.
package org.bukkit.util;

public class Vector {
    private double x, y, z;

    public Vector() { }

    public Vector(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double getX() { return x; }

    public double getY() { return y; }

    public double getZ() { return z; }

    public double lengthSquared() { return x * x + y * y + z * z; }

    public Vector multiply(double factor) {
        x *= factor;
        y *= factor;
        z *= factor;
        return this;
    }

    public Vector normalize() { return multiply(1 / Math.sqrt(lengthSquared())); }

    @Override
    public Vector clone() { return new Vector(x, y, z); }
}
