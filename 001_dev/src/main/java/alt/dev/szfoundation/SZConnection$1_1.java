package alt.dev.szfoundation;

class SZConnection$1_1 {
}
