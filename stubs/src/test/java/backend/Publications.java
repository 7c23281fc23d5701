// Stand-in for the app's API server: publications: the walls, comments, likes, favourites, signals, blacklist.
package backend;

public class Publications implements Backend.Area {
    private final Backend backend;

    Publications(Backend backend) {
        this.backend = backend;
    }

    @Override
    public void register() {
    }

    @Override
    public void reset() {
    }
}
