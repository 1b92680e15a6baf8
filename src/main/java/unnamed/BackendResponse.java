package unnamed;

public final class BackendResponse {
    public final int status;
    public final long nextRequestWaitMillis;
    public final String pseudonymousId;

    public BackendResponse(long nextRequestWaitMillis, String pseudonymousId, int status) {
        // A status of 0 counts as missing and is rejected, so every instance holds a nonzero
        // status.
        if (status != 0) {
            this.status = status;
            this.nextRequestWaitMillis = nextRequestWaitMillis;
            this.pseudonymousId = pseudonymousId;
        } else {
            Preconditions.failNull("Null status");
            throw null;
        }
    }

    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj instanceof BackendResponse) {
            BackendResponse backendResponse = (BackendResponse) obj;
            String str = this.pseudonymousId;
            return this.status == backendResponse.status && this.nextRequestWaitMillis == backendResponse.nextRequestWaitMillis
                    && (str == null ? backendResponse.pseudonymousId == null : str.equals(backendResponse.pseudonymousId));
        }
        return false;
    }

    public final int hashCode() {
        // Uses the multiply-by-1000003 and xor scheme. The long is folded as j ^ (j >>> 32); for
        // example, 2^32 + 1 folds to 0.
        int statusHash = (this.status ^ 1000003) * 1000003;
        long j = this.nextRequestWaitMillis;
        String str = this.pseudonymousId;
        return ((((int) (j ^ (j >>> 32))) ^ statusHash) * 1000003)
                ^ (str == null ? 0 : str.hashCode());
    }

    public final String toString() {
        StringBuilder sb = new StringBuilder("BackendResponse{status=");
        int i = this.status;
        // Only codes 1 to 4 have names; any other code prints as "null".
        sb.append(i != 1 ? i != 2 ? i != 3 ? i != 4 ? "null" : "INVALID_PAYLOAD" : "FATAL_ERROR" : "TRANSIENT_ERROR" : "OK");
        sb.append(", nextRequestWaitMillis=");
        sb.append(this.nextRequestWaitMillis);
        sb.append(", updatedPseudonymousId=");
        sb.append(this.pseudonymousId);
        sb.append("}");
        return sb.toString();
    }
}
