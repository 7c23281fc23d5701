// Stand-in for the app's API server: friends, friend requests, user search, invitations by e-mail.
package backend;

public class Friends implements Backend.Area {
    private final Backend backend;

    Friends(Backend backend) {
        this.backend = backend;
    }

    @Override
    public void register() {
    }

    @Override
    public void reset() {
    }
}
