package loop6;

import loop2.Renderable;

import loop4.Camera;
import loop4.Matrix4;
import loop4.Vector3;

public class MappedFaceRenderer extends MeshNode implements Renderable {
  private Matrix4 matrix;
  
  public MappedFaceRenderer(TriMeshData model) {
    super(model);
    initialize();
  }
  
  public MappedFaceRenderer(Vector3 position, Camera camera, TriMeshData model) {
    super(position, camera, model);
    initialize();
  }
  
  private void initialize() {
    // Both projected coordinates are centred using the width alone, so a non-square texture skews
    // the mapping.
    if (model.getTexture().width != model.getTexture().height) {
      System.out.println("Warning - your UV mapping will look funny if the width and height of the texture is not equal!");
    }
     
    for (int i = 0; i < model.vertexDataCount; i++) {
      // This scales the model's shared vertex data in place, so a second renderer on the same
      // model scales it again. For a 256-wide texture the factor is 128.
      model.vertexData[i].normal.scale(model.getTexture().width / 2);
    }
    
    matrix = new Matrix4();
  }
  
  public void render(Vector3 ambientWorldPosition, Camera camera) {
    worldPosition.set(position);
    worldPosition.transform(camera);
    worldPosition.add(ambientWorldPosition);
    worldOrientation.set(orientation);
    worldOrientation.multiply(camera);
    
    // Children render with this node's world transform before the camera is set up for this mesh.
    for (Transformable s = getFirstChild(); s != null; s = s.getNextSibling()) {      
      s.render(worldPosition, worldOrientation);
    }
    
    PerspectiveCamera c = SceneRenderer.activeCamera;
    
    c.setViewport(SceneRenderer.current.getWidth(), SceneRenderer.current.getHeight());
    c.setOrientation(worldOrientation);
    c.setPosition(worldPosition);
    c.createProjection();

    // Buffers are cleared before culling, so an OUTSIDE mesh still leaves them cleared.
    triPool.reset(); 
    vertexPool.reset();
    attrPool.reset();
    
    int code = culler.classify(c);

    if (code == FrustumCuller.OUTSIDE) return;

    projectVertices();
    drawTriangles(SceneRenderer.current.getFaceBuffer(), c, code);
  } 

  private void projectVertices() {
    matrix.loadIdentity();
    matrix.setOrientation(worldOrientation);
    int centerX = model.getTexture().width / 2 - 1;
    
    // For a 256-wide texture a rotated unit component maps to -1..255 (-128+127 to 128+127). The
    // int cast truncates toward zero.
    for (int i = 0; i < model.vertexDataCount; i++) {
      model.vertexData[i].extraX = (int) (model.vertexData[i].normal.x * matrix.matrix[0][0] +
                                          model.vertexData[i].normal.y * matrix.matrix[1][0] +
                                          model.vertexData[i].normal.z * matrix.matrix[2][0] +
                                          matrix.matrix[3][0] + centerX);        
      model.vertexData[i].extraY = (int) (model.vertexData[i].normal.x * matrix.matrix[0][1] +
                                          model.vertexData[i].normal.y * matrix.matrix[1][1] +
                                          model.vertexData[i].normal.z * matrix.matrix[2][1] +
                                          matrix.matrix[3][1] + centerX);
    }
  }
}
