// Stand-in for the UI engine's host activity, which this project does not hold: a plain Activity.
package unnamed;

public class HostActivity extends android.app.Activity {
}
