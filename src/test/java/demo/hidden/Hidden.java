/*
 * run returns Back.twice(2), which is 4, by way of a package-private class.
 */
package demo.hidden;

public class Hidden {

	public static int run() {
		return Back.twice(2);
	}

}

class Back {

	static int twice(int n) {
		return n * 2;
	}

}
