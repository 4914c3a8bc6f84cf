package androidx.lifecycle.viewmodel.savedstate;

public final class R {
  private R() { }

  /** ID resources. */
  public static final class id {
    private id() { }

    /** ID: {@code R.id.view_tree_saved_state_registry_owner}. */
    public static int view_tree_saved_state_registry_owner = 2131099732;
    /** ID: {@code R.id.view_tree_view_model_store_owner}. */
    public static int view_tree_view_model_store_owner = 2131099733;
  }
}
