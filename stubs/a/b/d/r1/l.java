package a.b.d.r1;

import a.b.d.o1.c;

/**
 * Stand-in for the ad SDK's interstitial listener: h ready, i opened, a(c) load failed, b(c) show
 * failed, d closed, e shown, k clicked.
 */
public interface l {
    void h();

    void i();

    void a(c error);

    void b(c error);

    void d();

    void e();

    void k();
}
