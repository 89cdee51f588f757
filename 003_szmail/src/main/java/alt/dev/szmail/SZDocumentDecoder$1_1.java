package alt.dev.szmail;

class SZDocumentDecoder$1_1 {

}
