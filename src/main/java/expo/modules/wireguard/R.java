package expo.modules.wireguard;

public final class R {

    private R() {}
}
