package alt.dev.szfoundation;

class SZString$1_1 {
}
