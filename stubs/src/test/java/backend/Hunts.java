// Stand-in for the app's API server: hunts (lounges), their members, participation, invitations, settings and messages.
package backend;

public class Hunts implements Backend.Area {
    private final Backend backend;

    Hunts(Backend backend) {
        this.backend = backend;
    }

    @Override
    public void register() {
    }

    @Override
    public void reset() {
    }
}
