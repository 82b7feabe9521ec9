package elrevia.capacitor.firebase.messaging;

public final class R {
    private R() {
    }
}
