package loop6;

import loop4.Vector3;

public class VertexData
{
    public Vector3 normal;
    public int u;
    public int v;
    /**
     * Neither constructor sets these; they start at 0.
     */
    public int s;
    public int t;
    public Vec3 shade;

    public VertexData()
    {
        this.normal = new Vector3();
        this.u = 0;
        this.v = 0;
        this.shade = new Vec3(0.4f, 0.0f, 0.0f);
    }

    /**
     * The normal is copied into a fresh vector, so later changes to the argument do not reach
     * this vertex.
     */
    public VertexData(final Vector3 normal, final int u, final int v)
    {
        this.normal = new Vector3();
        this.normal.set(normal);
        this.u = u;
        this.v = v;
        this.shade = new Vec3(0.3f, 0.0f, 0.0f);
    }

    public void dump()
    {
        System.out.println("*VERTEXDATA DATA*");
        System.out.println("Normal:");
        this.normal.print();
        System.out.println("U, V:");
        System.out.println(this.u + ", " + this.v);
    }
}
