// Stand-in for the app's API server: the profile and its parameters: weapons, dogs, papers, hunt places and types, notification settings.
package backend;

public class Profile implements Backend.Area {
    private final Backend backend;

    Profile(Backend backend) {
        this.backend = backend;
    }

    @Override
    public void register() {
    }

    @Override
    public void reset() {
    }
}
