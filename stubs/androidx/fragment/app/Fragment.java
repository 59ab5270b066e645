// Stand-in for androidx.fragment's Fragment: the framework Fragment under the androidx name (the app only calls inherited members).
package androidx.fragment.app;

@SuppressWarnings("deprecation")
public class Fragment extends android.app.Fragment {

    public Fragment() {
    }
}
