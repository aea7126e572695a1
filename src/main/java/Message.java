/**
 * One queued event. EventQueue keeps 80 of these and rewrites them in place, so a handler must
 * not hold on to one after it returns. The bits above the low 22 of type pick the receiver, the
 * low 22 bits the kind; the meaning of the three arguments depends on the kind.
 */
public final class Message {
    public int type;
    public int arg1;
    public int arg2;
    public int arg3;
}
