// Stand-in for the app's API server: groups, their members, invitations, settings and messages.
package backend;

public class Groups implements Backend.Area {
    private final Backend backend;

    Groups(Backend backend) {
        this.backend = backend;
    }

    @Override
    public void register() {
    }

    @Override
    public void reset() {
    }
}
