package mobi.zalmerix.Zalmerix;

/**
 * Registration activity.
 */
public class Register extends SkWebActivity {
}
