/* Stand-in for the tunnel core (libbox), which no registry serves: see README. */
package cc.galvefen.libbox;

/** One DNS query of the core: the transport answers through it, and the core may cancel it. */
public class ExchangeContext {
    public volatile String addresses;
    public volatile byte[] answer;
    public volatile int rcode;
    public volatile int errno;
    private volatile Func onCancel;

    public void onCancel(Func func) {
        onCancel = func;
    }

    /** Called by the core when the query's context ends before an answer. */
    public void cancel() {
        Func func = onCancel;
        if (func != null) {
            func.invoke();
        }
    }

    public void success(String addresses) {
        this.addresses = addresses;
    }

    public void rawSuccess(byte[] answer) {
        this.answer = answer;
    }

    public void errorCode(int rcode) {
        this.rcode = rcode;
    }

    public void errnoCode(int errno) {
        this.errno = errno;
    }
}
