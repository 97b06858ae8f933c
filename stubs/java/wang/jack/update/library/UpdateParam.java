// Stands in for the update library's UpdateParam: whether the check also says "already the newest".
package wang.jack.update.library;

import android.content.Context;

public class UpdateParam {
    boolean updatePrompt;

    public static class Builder {
        private final UpdateParam mParam = new UpdateParam();

        public Builder(Context context) {
        }

        public Builder setUpdatePrompt(boolean updatePrompt) {
            mParam.updatePrompt = updatePrompt;
            return this;
        }

        public UpdateParam build() {
            return mParam;
        }
    }
}
