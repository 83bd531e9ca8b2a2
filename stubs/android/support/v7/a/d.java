// Stand-in for the support library's activity base class, under the shortened name Game imports.
// Game uses only Activity's members, so this is a plain Activity.
package android.support.v7.a;

public class d extends android.app.Activity {
}
