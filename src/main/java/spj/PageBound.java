/*
 * Holds eight bound coordinates and two saved page dimensions, printed on three lines.
 */
package spj;

class PageBound {
	double ll, lt, lr, lb, rl, rt, rr, rb;
	int lastpw, lastph;
	@Override
	public String toString() {
		return "b=" + lb + ", t=" + lt + "\n"
				+ " ll=" + ll + ", lr=" + lr + ", rl=" + rl + ", rr=" + rr + "\n"
				+ " w=" + lastpw + ", h=" + lastph;
	}
};
