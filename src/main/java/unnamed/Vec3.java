/*
 * Holds a plain integer 3D vector with fixed-point unit constants. Its public fields are copied
 * through the private set overloads that the constructors use.
 */
package unnamed;

public final class Vec3 {
    public int coordX;
    public int coordY;
    public int coordZ;
    
    /**
     * The references are final, but the fields are public and mutable, so writing to ZERO.coordX
     * changes the shared constant for every user.
     */
    public static final Vec3 ZERO;
    public static final Vec3 UNIT_X;
    public static final Vec3 UNIT_Y;
    public static final Vec3 UNIT_Z;
    
    static {
        ZERO = new Vec3(0, 0, 0);
        // 1024 stands for length one, the same fixed-point scale used for positions elsewhere.
        UNIT_X = new Vec3(1024, 0, 0);
        UNIT_Y = new Vec3(0, 1024, 0);
        UNIT_Z = new Vec3(0, 0, 1024);
        new Vec3(-1024, 0, 0);
        new Vec3(0, -1024, 0);
        new Vec3(0, 0, -1024);
        new Vec3();
        new Vec3();
        new Vec3();
        new Vec3();
        new Vec3();
        new Vec3();
        new Vec3();
    }
    
    public Vec3() {
    }
    
    private void set(final int coordX, final int coordY, final int coordZ) {
        this.coordX = coordX;
        this.coordY = coordY;
        this.coordZ = coordZ;
    }
    
    public Vec3(final Vec3 vec3) {
        this.set(vec3);
    }
    
    private void set(final Vec3 vec3) {
        this.coordX = vec3.coordX;
        this.coordY = vec3.coordY;
        this.coordZ = vec3.coordZ;
    }
    
    private Vec3(final int coordX, final int coordY, final int coordZ) {
        this.set(coordX, coordY, coordZ);
    }
    
    public final String toString() {
        return null;
    }
}
