package app;

/**
 * Only the address differs from the homepage link; clicks behave identically.
 */
class MirrorMouseListener extends HomepageMouseListener { // Mirror link listener (Credits tab)

    MirrorMouseListener(HAM_convert aThis) {
        super(aThis, "http://mirror.devuser.example/ham_convert");
    }
}
