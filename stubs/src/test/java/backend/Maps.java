// Stand-in for the app's API server and the outside map services it reaches: map data (distributors,
// shapes), address search, weather, wind and altitude.
package backend;

public class Maps implements Backend.Area {
    private final Backend backend;

    Maps(Backend backend) {
        this.backend = backend;
    }

    @Override
    public void register() {
    }

    @Override
    public void reset() {
    }
}
