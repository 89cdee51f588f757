package alt.dev.szrpc;

class SZRPC$1_1 {
}
