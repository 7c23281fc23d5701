// Stand-in for the app's API server: conversations and their messages.
package backend;

public class Chat implements Backend.Area {
    private final Backend backend;

    Chat(Backend backend) {
        this.backend = backend;
    }

    @Override
    public void register() {
    }

    @Override
    public void reset() {
    }
}
