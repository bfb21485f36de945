/*
 * Wraps an object b and routes four setter-style calls to one strategy of type c, picked once at
 * class load from the SDK level. Each public method passes b as the first argument, so all
 * instances share one dispatch path. On SDK 14 and up every call reaches static methods of m,
 * because b and d add nothing to a. Below 14, e turns every call into a no-op. Equality and
 * hashing follow the wrapped object.
 */
package android.support.v4.view.a;

import android.os.Build;

public class l
{
    /**
     * Static and chosen once by the initializer below, so all instances share it.
     */
    private static c a;
    /**
     * Passed unchanged as the first argument of every strategy call; may be null, which equals and
     * hashCode allow for.
     */
    private final Object b;

    static 
    {
        // The checks run from highest level down. For example, SDK 15 fails the first test and
        // picks b, which forwards exactly as a does.
        if (Build.VERSION.SDK_INT >= 16)
            a = new d();
        else
        if (Build.VERSION.SDK_INT >= 15)
            a = new b();
        else
        if (Build.VERSION.SDK_INT >= 14)
            a = new a();
        else
            a = new e();
    }

    @Deprecated
    public l(Object obj)
    {
        b = obj;
    }

    /**
     * The names do not line up: b(int) calls the strategy's a(Object, int).
     */
    public void b(int i)
    {
        a.a(b, i);
    }

    public void c(int i)
    {
        a.c(b, i);
    }

    public void a(boolean flag)
    {
        a.a(b, flag);
    }

    /**
     * a(int) calls the strategy's b(Object, int), not a.
     */
    public void a(int i)
    {
        a.b(b, i);
    }

    @Override
    public int hashCode()
    {
        // A null wrapped object hashes to 0, which matches equals treating two null-wrapping
        // instances as equal.
        if (b == null)
            return 0;
        else
            return b.hashCode();
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Exact class comparison, so a subclass instance never equals an l.
        if (getClass() != obj.getClass())
            return false;
        l other = (l)obj;
        if (b == null)
        {
            if (other.b != null)
                return false;
        } else
        if (!b.equals(other.b))
            return false;
        return true;
    }

    static interface c
    {

        public abstract void a(Object obj, int i);

        public abstract void c(Object obj, int i);

        public abstract void a(Object obj, boolean flag);

        public abstract void b(Object obj, int i);
    }


    /**
     * Fallback for SDK below 14: every method body is empty, so calls have no effect.
     */
    static class e
        implements c
    {

        @Override
        public void a(Object obj, int i)
        {
        }

        @Override
        public void c(Object obj, int i)
        {
        }

        @Override
        public void a(Object obj, boolean flag)
        {
        }

        @Override
        public void b(Object obj, int i)
        {
        }

        e()
        {
        }
    }


    /**
     * Each override calls the static m method of the same name with the same arguments.
     */
    static class a extends e
    {

        @Override
        public void a(Object obj, int i)
        {
            m.a(obj, i);
        }

        @Override
        public void c(Object obj, int i)
        {
            m.c(obj, i);
        }

        @Override
        public void a(Object obj, boolean flag)
        {
            m.a(obj, flag);
        }

        @Override
        public void b(Object obj, int i)
        {
            m.b(obj, i);
        }

        a()
        {
        }
    }


    static class b extends a
    {

        b()
        {
        }
    }


    static class d extends b
    {

        d()
        {
        }
    }

}
