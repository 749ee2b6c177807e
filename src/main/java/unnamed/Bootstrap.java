package unnamed;

/** Created once by the static initialiser; holds nothing. */
public class Bootstrap {
}
