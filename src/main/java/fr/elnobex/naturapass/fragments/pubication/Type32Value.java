package fr.elnobex.naturapass.fragments.pubication;

/**
 * A value of a card's list field (card type 32): shown as a token and marked selected once chosen.
 */
public class Type32Value {
    private final String name;
    private boolean seleced;

    public Type32Value(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public boolean isSeleced() {
        return seleced;
    }

    public void setIsSeleced(boolean seleced) {
        this.seleced = seleced;
    }

    @Override
    public String toString() {
        return name;
    }
}
